/*
 * Turns each parking-info push from the network subject into text rows for a ListView, from view
 * creation until the view is destroyed. Each push carries a parkId and a crews array, and a push
 * for any parking other than the one selected in ParkOrdersFragment is dropped. The subscription
 * handle is kept so onDestroyView can dispose of it.
 */
package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.fragments.ParkOrdersFragment;

/**
 * The crews tab of a parking (ParkingPagerAdapter): one row per crew standing on the selected
 * parking, with what the dispatch server sends for it (Network.parkInfoSubject); "No data" when
 * none stands there.
 */
public class CrewsListFragment extends Fragment {
    /**
     * Set in onViewCreated and disposed in onDestroyView, so the subscription lives only as long
     * as the view.
     */
    private Disposable crewsObserver;

    public CrewsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crews_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = view.findViewById(R.id.lv_crews);
        final View noData = view.findViewById(R.id.tv_no_data);
        // Pushes are observed on the main thread because the handler touches the ListView and the
        // no-data view.
        crewsObserver = Network.getInstance().parkInfoSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    if (info.get("parkId").getAsInt() != ParkOrdersFragment.Companion.getSelectedParkingId())
                        return;
                    final ArrayList<String> crews = new ArrayList<>();
                    for (JsonElement e : info.getAsJsonArray("crews")) {
                        final StringBuilder row = new StringBuilder();
                        // Each crew object becomes one row of its non-empty field values in the
                        // order Gson yields them, joined by single spaces: values "7", "" and "A1"
                        // give the row "7 A1".
                        for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet())
                            if (!field.getValue().getAsString().isEmpty())
                                row.append(row.length() > 0 ? " " : "").append(field.getValue().getAsString());
                        crews.add(row.toString());
                    }
                    // A fresh adapter on each push replaces the whole list; an empty crews array
                    // leaves the list empty and shows the no-data view.
                    listView.setAdapter(new ArrayAdapter<>(view.getContext(), R.layout.row_text, crews));
                    noData.setVisibility(crews.isEmpty() ? View.VISIBLE : View.GONE);
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        crewsObserver.dispose();
    }
}
