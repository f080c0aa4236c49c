package ru.a350_350.mtaxiya;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by NetworkService.managerTaximeter with the extras nType and nId. It has no work of its
 * own yet.
 */
public class YaTaximeterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
