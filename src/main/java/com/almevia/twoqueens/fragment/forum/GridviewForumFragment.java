package com.almevia.twoqueens.fragment.forum;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.BaseFragment;
import com.almevia.twoqueens.base.ImageAdapter;
import com.almevia.twoqueens.model.Category;
import com.almevia.twoqueens.utilities.IntentManagerUtils;

public class GridviewForumFragment extends BaseFragment {

    GridView gridView;
    /**
     * Static, so it is shared by every instance. Each newInstance call replaces it for all of
     * them, and the last call wins.
     */
    static Category[] categories = new Category[]{};

    public GridviewForumFragment() {
    }

    public static GridviewForumFragment newInstance(Category[] cats) {
        GridviewForumFragment fragment = new GridviewForumFragment();
        // The array is stored on the class, not the fragment, so any instance shows whichever
        // array was passed last.
        categories = cats;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gridview_forum, container, false);
        gridView = (GridView) v.findViewById(R.id.fragment_gridview_forum_gridview);
        gridView.setAdapter(new ImageAdapter(getActivity(), categories));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter's item id is used as the category id, narrowed from long to int.
                final int cateId = (int) gridView.getAdapter().getItemId(position);
                String name = "category";
                final Bundle bundle = new Bundle();
                bundle.putString("subject", name);
                bundle.putInt("cateId", cateId);
                bundle.putBoolean("hidePlus", false);

                // onItemClick already runs on the UI thread, so runOnUiThread runs the navigation
                // at once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IntentManagerUtils.goToTopicActivity(getActivity(), bundle);
                    }
                });
            }
        });
        return v;
    }
}
