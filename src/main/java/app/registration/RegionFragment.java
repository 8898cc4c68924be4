/*
 * Each time the view is built, the fragment reloads the regions from DashboardDatabase into a list
 * kept in step with the names shown, so a row's position indexes the matching Region. The listener
 * comes only from the second constructor. A fragment made with the empty constructor, as the
 * system does when it recreates one, has no listener, so a tap then only closes the list.
 */
package app.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.db.DashboardDatabase;
import app.regions.Region;
import io.id123.responderid.R;

/**
 * Lists the stored regions; a tap hands the chosen region to the listener and closes the list.
 * The action bar shows the title passed as INFO_KEY.
 */
public class RegionFragment extends Fragment {

    public static final String REGION_TAG = "RegionFragment";

    /** Told which region the user picked. */
    public interface RegionSelectListener {
        void onRegionSelected(Region region);
    }

    private RegionSelectListener listener;
    private final ArrayList<Region> regions = new ArrayList<>();

    public RegionFragment() {
    }

    public RegionFragment(RegionSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region, container, false);
        ListView listView = view.findViewById(R.id.list_view_region);

        // Cleared first so that a rebuilt view does not append a second copy and misalign
        // positions.
        regions.clear();
        regions.addAll(new DashboardDatabase(requireActivity()).getRegions());
        ArrayList<String> names = new ArrayList<>();
        for (Region region : regions) {
            names.add(region.getName());
        }
        // Names are added in region order, so adapter position i matches index i of regions.
        listView.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (listener != null) {
                    listener.onRegionSelected(regions.get(position));
                }
                // Pops the back stack whether or not a listener was told, so any tap closes the
                // list.
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Bundle arguments = getArguments();
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        // The title is set only when arguments, an action bar and an INFO_KEY string all exist;
        // otherwise the bar keeps its current title.
        if (arguments != null && actionBar != null && arguments.getString("INFO_KEY") != null) {
            actionBar.setTitle(arguments.getString("INFO_KEY"));
        }
        return view;
    }
}
