package com.dalmetro.boxstormmobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalmetro.boxstormmobile.R;
import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType;
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent;
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location;

import java.util.List;

/**
 * List adapter for inventory events. The event type is fixed at construction and decides which
 * quantity every row shows.
 */
public class InventoryEventAdapter extends ArrayAdapter<InventoryEvent> {

    private InventoryEventType eventType;

    public InventoryEventAdapter(Context context, List<InventoryEvent> eventList, InventoryEventType eventType) {
        // Resource id 0 is passed because getView always inflates its own layout instead of
        // relying on the ArrayAdapter default.
        super(context, 0, eventList);
        this.eventType = eventType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        InventoryEvent event = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_inventory_event, parent, false);
        }
        // Lookup view for data population
        TextView tvItem = convertView.findViewById(R.id.list_inventory_event_item_name);
        TextView tvLocation = convertView.findViewById(R.id.list_inventory_event_location);
        TextView tvQuantity = convertView.findViewById(R.id.list_inventory_event_quantity);
        // Populate the data into the template view using the data object
        tvItem.setText(event.getItem().getName());

        // Cycle events show the location's total quantity; every other type shows the change
        // quantity.
        if (eventType == InventoryEventType.CYCLE) {
            tvQuantity.setText(event.getTotalLocationQty().toString());
        } else {
            tvQuantity.setText(event.getChangeQty().toString());
        }
        Location location = event.getLocation();
        if (location != null) {
            tvLocation.setText(location.getDisplayName());
        } else {
            // Cleared explicitly because a recycled row view may still hold the previous event's
            // location.
            tvLocation.setText("");
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
