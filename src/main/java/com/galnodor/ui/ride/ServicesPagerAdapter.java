/*
 * Turns one flat list of services into ViewPager2 pages, with one ServicesFragment for each
 * category group that has services. addServiceGroups sorts services into two groups by their
 * upper-cased category and appends a prebuilt fragment for each non-empty group. createFragment
 * and getItemCount then serve those fragments by position. Each fragment receives its group
 * through its arguments and uses the activity as its click listener.
 */
package com.galnodor.ui.ride;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.galnodor.util.ParseKeys;
import com.galnodor.data.VehicleInfo;
import com.galnodor.ui.adapter.OnItemClickListener;

import java.util.ArrayList;

public class ServicesPagerAdapter extends FragmentStateAdapter {

    /**
     * Pages in display order. Repeated calls to addServiceGroups append more pages instead of
     * replacing the existing ones.
     */
    private ArrayList<ServicesFragment> fragments = new ArrayList<>();
    private int fragmentCount = 0;

    private FragmentActivity activity;

    public ServicesPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    public void addServiceGroups(ArrayList<VehicleInfo> services) {
        ArrayList<VehicleInfo> set1 = new ArrayList<>();
        ArrayList<VehicleInfo> set2 = new ArrayList<>();
        // Split the services into one page per category
        for (VehicleInfo service : services) {
            // getCategory must not return null here. A service that matches neither category ends
            // up on no page. For example, two services in the first category and none in the
            // second give one page, and getFragmentCount returns 1.
            if (service.getCategory().toUpperCase().equals(ParseKeys.FIRST_SERVICE_CATEGORY)) {
                set1.add(service);
            } else if (service.getCategory().toUpperCase().equals(ParseKeys.SECOND_SERVICE_CATEGORY) || service.getCategory().toUpperCase().equals(ParseKeys.SECOND_SERVICE_CATEGORY)) {
                set2.add(service);
            }
        }
        if (set1.size() > 0) {
            fragments.add(buildFragment(set1));
            fragmentCount++;
        }
        if (set2.size() > 0) {
            fragments.add(buildFragment(set2));
            fragmentCount++;
        }
    }

    private ServicesFragment buildFragment(ArrayList<VehicleInfo> list) {
        ServicesFragment fragment = new ServicesFragment();
        // The activity passed to the constructor must implement OnItemClickListener, or this cast
        // throws ClassCastException.
        fragment.setListener((OnItemClickListener<VehicleInfo>) activity);
        Bundle args = new Bundle();
        args.putSerializable(ServicesFragment.SERVICES_KEY, list);
        fragment.setArguments(args);
        return fragment;
    }

    public int getFragmentCount() {
        return fragmentCount;
    }

}
