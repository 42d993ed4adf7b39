package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ru.zenrenix.www.R;

/**
 * The crews tab of a parking (ParkingPagerAdapter). The crews standing on a parking come from the
 * dispatch server with the parking's information (a later issue); until then nothing holds them
 * and the tab says there is no data.
 */
public class CrewsListFragment extends Fragment {

    public CrewsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crews_list, container, false);
    }
}
