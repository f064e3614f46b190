/*
 * Room database base class that hands out the ClientConfig data access object.
 */
package com.calletro.ocvpnaio;

import androidx.room.RoomDatabase;

public abstract class ClientDatabase extends RoomDatabase {
    public abstract ClientConfigDao clientConfigDao();
}
