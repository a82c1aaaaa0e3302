package com.almevia.twoqueens;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.obtenia.ObteNiaLayout;

public class MasonryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_masonry);
		
		// The layout must hold a view with id antipodal_wall of type ObteNiaLayout, or this
		// cast throws ClassCastException.
		ObteNiaLayout obteNia = (ObteNiaLayout) findViewById(R.id.antipodal_wall);

		TextView textView = new TextView(this);
		textView.setText("This TextView has been added from code");
		obteNia.addView(textView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.masonry, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action; other items get the default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
