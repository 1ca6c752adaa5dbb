/*
 * Lets ArrayAdapter inflate and recycle simple_list_item_2 rows, then overwrites both texts from
 * the WorkOrder at that position and attaches a tap listener carrying it.
 */
package com.syrovio.devicetesterclone.workorder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrovio.devicetesterclone.workorder.models.WorkOrder;

import java.util.List;

/* Rows of the user's work orders; a tap opens the order in EditWorkOrder (read-only) */
public class WorkOrderListAdapter extends ArrayAdapter<WorkOrder> {

    public WorkOrderListAdapter(Context context, List<WorkOrder> workOrders) {
        // text1 is where ArrayAdapter writes the item's toString(); getView overwrites it right
        // after.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, workOrders);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Final so the click listener below captures this row's order.
        final WorkOrder workOrder = getItem(position);

        ((TextView) view.findViewById(android.R.id.text1)).setText("#" + workOrder.getWorkOrderID() + " " + workOrder.getVehicle_model());
        ((TextView) view.findViewById(android.R.id.text2)).setText(workOrder.getRegistration_plate() + ", " + workOrder.getAddress());

        // A new listener is set on every getView, so a recycled row always opens the order it now
        // shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), EditWorkOrder.class);
                intent.putExtra("WorkOrderData", workOrder); // Passing the parcel to EditWorkOrder
                getContext().startActivity(intent);
            }
        });
        return view;
    }
}
