/*
 * Holds the data of one inventory event: the numeric ids of the user, item, unit of measure,
 * location and event type, two Quantity values, three costs, two status flags, and nested Location
 * and InventoryEventType objects. Gson SerializedName annotations map JSON keys ending in "Id" to
 * fields ending in "ID". Fields without an annotation use their own field name as the JSON key.
 * The getters and setters only read and write fields and hold no logic.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.inventory;

import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType;
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InventoryEventResponse implements Serializable, Cloneable {
    /**
     * No annotation, so Gson reads this from the JSON key "id".
     */
    private int id;
    /**
     * The key's case differs from the field name, so without this annotation Gson would look for
     * "eventUserID" and leave the field at 0.
     */
    @SerializedName("eventUserId")
    private int eventUserID;
    @SerializedName("itemId")
    private int itemID;
    @SerializedName("uomId")
    private int uomID;
    @SerializedName("locationId")
    private int locationID;
    /**
     * Both quantities are nested objects and stay null when their keys are missing.
     */
    private Quantity totalLocationQty;
    private Quantity changeQty;
    @SerializedName("inventoryEventTypeId")
    private int inventoryEventTypeID;
    /**
     * The cost fields are 0.0 when their keys are missing.
     */
    private double cost;
    private double averageCost;
    private double previousAverageCost;
    /**
     * Like posted, this is false when the key is missing.
     */
    private boolean lastEventForItemAndLocation;

    private boolean posted;

    /**
     * Nothing in this class keeps these objects in step with locationID and inventoryEventTypeID.
     * They are filled separately and may be null while the ids are set.
     */
    private Location location;
    private InventoryEventType inventoryEventType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventUserID() {
        return eventUserID;
    }

    public void setEventUserID(int eventUserID) {
        this.eventUserID = eventUserID;
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    public int getUomID() {
        return uomID;
    }

    public void setUomID(int uomID) {
        this.uomID = uomID;
    }

    public int getLocationID() {
        return locationID;
    }

    public void setLocationID(int locationID) {
        this.locationID = locationID;
    }

    public Quantity getTotalLocationQty() {
        return totalLocationQty;
    }

    public void setTotalLocationQty(Quantity totalLocationQty) {
        this.totalLocationQty = totalLocationQty;
    }

    public Quantity getChangeQty() {
        return changeQty;
    }

    public void setChangeQty(Quantity changeQty) {
        this.changeQty = changeQty;
    }

    public int getInventoryEventTypeID() {
        return inventoryEventTypeID;
    }

    public void setInventoryEventTypeID(int inventoryEventTypeID) {
        this.inventoryEventTypeID = inventoryEventTypeID;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getAverageCost() {
        return averageCost;
    }

    public void setAverageCost(double averageCost) {
        this.averageCost = averageCost;
    }

    public double getPreviousAverageCost() {
        return previousAverageCost;
    }

    public void setPreviousAverageCost(double previousAverageCost) {
        this.previousAverageCost = previousAverageCost;
    }

    public boolean isLastEventForItemAndLocation() {
        return lastEventForItemAndLocation;
    }

    public void setLastEventForItemAndLocation(boolean lastEventForItemAndLocation) {
        this.lastEventForItemAndLocation = lastEventForItemAndLocation;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public InventoryEventType getInventoryEventType() {
        return inventoryEventType;
    }

    public void setInventoryEventType(InventoryEventType inventoryEventType) {
        this.inventoryEventType = inventoryEventType;
    }

    /**
     * May return null, so callers that read the display name must check first.
     */
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
