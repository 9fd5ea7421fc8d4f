/*
 * Adds customer-scoped location queries: all locations of one customer, and the single location
 * treated as that customer's primary one.
 */
package com.ixsatra.app.data.interfaces;

import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;

/**
 * Interface for location data stores.
 */
public interface ILocationDataStore<T extends Model> extends IDataStore<T> {
    IResultIterator<T> getLocationsForCustomer(Customer customer);
    Location getPrimaryLocation(Customer customer);
}
