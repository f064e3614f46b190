/*
 * Data access contract for stored ClientConfig rows: list all, insert, delete and update.
 */
package com.calletro.ocvpnaio;

import java.util.List;

public interface ClientConfigDao {
    List<ClientConfig> getAll();

    void insertAll(ClientConfig... configs);

    void delete(ClientConfig config);

    void update(ClientConfig... configs);
}
