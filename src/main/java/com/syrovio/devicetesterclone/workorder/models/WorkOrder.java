/*
 * Holds one work order as exchanged with the server and passed between Android components. Gson
 * maps the four id fields from snake_case JSON names through SerializedName, and the five string
 * fields by their own field names. Parcelable support writes and reads those same nine fields in
 * one fixed order. The public constructor is for orders built on the device, and it leaves
 * workOrderID at 0.
 */
package com.syrovio.devicetesterclone.workorder.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class WorkOrder implements Parcelable {
    @SerializedName("workOrder_id")
    private int workOrderID;

    @SerializedName("client_id")
    private int clientID;

    @SerializedName("user_id")
    private int userID;

    @SerializedName("type_id")
    private int typeID;

    private String address;
    private String vin;
    private String vehicle_model;
    private String registration_plate;
    private String notes;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * would shift every later value into the wrong field.
     */
    protected WorkOrder(Parcel in) {
        workOrderID = in.readInt();
        clientID = in.readInt();
        userID = in.readInt();
        typeID = in.readInt();
        address = in.readString();
        vin = in.readString();
        vehicle_model = in.readString();
        registration_plate = in.readString();
        notes = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(workOrderID);
        dest.writeInt(clientID);
        dest.writeInt(userID);
        dest.writeInt(typeID);
        dest.writeString(address);
        dest.writeString(vin);
        dest.writeString(vehicle_model);
        dest.writeString(registration_plate);
        dest.writeString(notes);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<WorkOrder> CREATOR = new Creator<WorkOrder>() {
        @Override
        public WorkOrder createFromParcel(Parcel in) {
            return new WorkOrder(in);
        }

        @Override
        public WorkOrder[] newArray(int size) {
            return new WorkOrder[size];
        }
    };

    public WorkOrder(int clientID, int userID, int typeID, String address, String vin, String vehicle_model, String registration_plate, String notes) {
        this.clientID = clientID;
        this.userID = userID;
        this.typeID = typeID;
        this.address = address;
        this.vin = vin;
        this.vehicle_model = vehicle_model;
        this.registration_plate = registration_plate;
        this.notes = notes;
    }

    public int getWorkOrderID() {
        return workOrderID;
    }

    public int getClientID() {
        return clientID;
    }

    public int getUserID() {
        return userID;
    }

    public int getTypeID() {
        return typeID;
    }

    public String getAddress() {
        return address;
    }

    public String getVin() {
        return vin;
    }

    public String getVehicle_model() {
        return vehicle_model;
    }

    public String getRegistration_plate() {
        return registration_plate;
    }

    public String getNotes() {
        return notes;
    }
}
