/*
 * Shows forum categories as a grid and opens the topic list for the category tapped. newInstance
 * stores the category array in the fragment's arguments. onCreateView reads the array back and
 * gives it to an ImageAdapter that backs the GridView. A click listener turns the tapped cell into
 * a bundle that starts the topic screen.
 */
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
     * Each fragment's own categories, kept in its arguments so that a fragment the system
     * recreates shows them again.
     */
    Category[] categories = new Category[]{};

    public GridviewForumFragment() {
    }

    public static GridviewForumFragment newInstance(Category[] cats) {
        GridviewForumFragment fragment = new GridviewForumFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("categories", cats);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gridview_forum, container, false);
        // Without arguments, as after the plain constructor, categories stays the empty array and
        // the adapter is built from it.
        if (getArguments() != null) {
            categories = (Category[]) getArguments().getSerializable("categories");
        }
        gridView = (GridView) v.findViewById(R.id.fragment_gridview_forum_gridview);
        gridView.setAdapter(new ImageAdapter(getActivity(), categories));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter's item id for the tapped position, narrowed to int, becomes the
                // category id. It goes to the topic screen with subject "category" and hidePlus
                // false.
                final int cateId = (int) gridView.getAdapter().getItemId(position);
                final Bundle bundle = new Bundle();
                bundle.putString("subject", "category");
                bundle.putInt("cateId", cateId);
                bundle.putBoolean("hidePlus", false);

                // The bundle is final so this Runnable can read it; the topic screen is started
                // from the UI thread with the fragment's current activity.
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
