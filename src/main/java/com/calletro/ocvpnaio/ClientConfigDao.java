package com.calletro.ocvpnaio;

import java.util.List;

/**
 * Access to ClientConfig rows; delete and update find their row by uid.
 */
public interface ClientConfigDao {
    List<ClientConfig> getAll();

    void insertAll(ClientConfig... users);

    void delete(ClientConfig user);

    void update(ClientConfig... user);
}
