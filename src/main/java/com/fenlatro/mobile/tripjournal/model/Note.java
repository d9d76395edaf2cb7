/*
 * Plain record of a text note with an optional image, linked to a trip and a waypoint by id and
 * stamped with a creation date.
 */
package com.fenlatro.mobile.tripjournal.model;

import java.util.Date;

public class Note extends NamedEntity {

    private String text;
    private Date created;
    private int tripId;
    private int waypointId;

    private byte[] image;

    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    public int getTripId() {
        return tripId;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
    public byte[] getImage() {
        return image;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }
    public int getWaypointId() {
        return waypointId;
    }
    public void setWaypointId(int waypointId) {
        this.waypointId = waypointId;
    }
    public Date getCreated() {
        return created;
    }
    public void setCreated(Date created) {
        this.created = created;
    }

    @Override
    public boolean equals(Object o) {
        // Two notes match when id, text, creation date, trip id and waypoint id agree; the image
        // bytes are not compared. This note's text and creation date must be set for the
        // comparison to run.
        Note n = (Note) o;
        return this.id == n.getId() && this.text.equals(n.getText()) && this.created.equals(n.getCreated())
                && this.tripId == n.getTripId() && this.waypointId == n.getWaypointId();
    }
}
