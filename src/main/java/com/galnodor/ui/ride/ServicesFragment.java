/*
 * Shows one page of services as a horizontal list. The services arrive as a serializable list in
 * the fragment arguments under SERVICES_KEY, and each onResume builds a ServiceAdapter from them
 * with the click listener. After the fragment is recreated, the list and a listener taken from the
 * host activity come back through the saved state.
 */
package com.galnodor.ui.ride;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobapps.client.carvip.R;
import com.galnodor.data.VehicleInfo;
import com.galnodor.ui.adapter.OnItemClickListener;
import com.galnodor.ui.adapter.ServiceAdapter;

import java.util.ArrayList;

public class ServicesFragment extends Fragment {

    public static final String SERVICES_KEY = "services_list";
    private ArrayList<VehicleInfo> services;
    private RecyclerView recyclerView;
    /**
     * Set through setListener before the fragment is shown. After recreation it stays null until
     * onViewStateRestored takes it from the activity.
     */
    private OnItemClickListener<VehicleInfo> listener;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_services, container, false);
        bindRecyclerView();
        return rootView;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the adapter and layout manager are rebuilt each time. It relies
        // on recyclerView being bound in onCreateView and, after recreation, on
        // onViewStateRestored having run first.
        loadServices();
        super.onResume();
    }

    private void bindRecyclerView() {
        recyclerView = rootView.findViewById(R.id.listServices);
    }

    private void loadServices() {
        Bundle args = getArguments();
        // Without arguments nothing is bound and the list stays empty. With arguments, their list
        // replaces any list restored from saved state.
        if (getArguments() != null) {
            // Aunque lo decalre, necesita ser casteado
            services = (ArrayList<VehicleInfo>) args.getSerializable(SERVICES_KEY);
            ServiceAdapter adapter = new ServiceAdapter(services, listener);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    public void setListener(OnItemClickListener<VehicleInfo> listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SERVICES_KEY, services);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Aunque lo decalre, necesita ser casteado
            services = (ArrayList<VehicleInfo>) savedInstanceState.getSerializable(SERVICES_KEY);
            if (listener == null) {
                // The host activity must implement OnItemClickListener, or this cast throws
                // ClassCastException.
                listener = (OnItemClickListener<VehicleInfo>) getActivity();
            }
        }
    }

}
