package com.calletro.ocvpnaio;

import androidx.room.f_2;

/**
 * Database whose only DAO is for ClientConfig; clientConfigDao() returns it.
 */
public abstract class ClientDatabase extends f_2 {
    public abstract ClientConfigDao clientConfigDao();
}
