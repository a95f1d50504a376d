/*
 * Lists VehicleInfo services as item_service rows with icon, name and fare, and keeps one row
 * selected. A tap records the row's position, rebinds the old and new selected rows so only one
 * shows the selected state, and then passes the service to the optional listener. The fare is
 * formatted as Brazilian currency unless the service has a manual price.
 */
package com.galnodor.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnodor.data.VehicleInfo;
import com.galnodor.util.AppUtils;
import com.mobapps.client.carvip.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The services of one page of the confirm screen: icon, name and fare of each. A tap selects the
 * service (shown highlighted) and tells the listener.
 */
public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder> {

    private final ArrayList<VehicleInfo> services;
    private final OnItemClickListener<VehicleInfo> listener;
    /**
     * NO_POSITION (-1) until the first tap, so no row starts out selected.
     */
    private int selected = RecyclerView.NO_POSITION;

    public ServiceAdapter(ArrayList<VehicleInfo> services, OnItemClickListener<VehicleInfo> listener) {
        this.services = services;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ServiceViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_service, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceViewHolder holder, int position) {
        VehicleInfo service = services.get(position);
        holder.name.setText(service.getName());
        holder.price.setText(service.isManualPrice()
                ? holder.itemView.getContext().getString(R.string.service_manual_price)
                : NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(service.getFinalPrice()));
        // A non-empty Base64 icon is decoded and takes priority; Glide loads iconUrl only when
        // there is no Base64 icon.
        if (service.getIconBase64() != null && !service.getIconBase64().isEmpty()) {
            holder.icon.setImageBitmap(AppUtils.decodeBitmap(service.getIconBase64()));
        } else if (service.getIconUrl() != null) {
            Glide.with(holder.icon).load(service.getIconUrl()).into(holder.icon);
        }
        // Set on every bind because holders are reused, so a recycled row doesn't carry another
        // row's selection.
        holder.itemView.setSelected(position == selected);
        holder.itemView.setOnClickListener(v -> {
            int previous = selected;
            // The holder's current position is read at tap time; for example, tapping row 2 after
            // row 0 rebinds rows 0 and 2.
            selected = holder.getAdapterPosition();
            notifyItemChanged(previous);
            notifyItemChanged(selected);
            if (listener != null) {
                listener.onItemClick(service);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return services == null ? 0 : services.size();
    }

    static class ServiceViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView price;

        ServiceViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.serviceIcon);
            name = itemView.findViewById(R.id.serviceName);
            price = itemView.findViewById(R.id.servicePrice);
        }
    }
}
