/*
 * Stand-in for the vision engine's plugin service interface.
 */
package com.huawei.hiai.pdk.pluginservice;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public interface IPluginService {
    boolean isOpen(int apiId) throws RemoteException;

    int checkPluginInstalled(List<PluginRequest> requests) throws RemoteException;

    IBinder getSplitBinder(int apiId) throws RemoteException;

    String getPluginName(int apiId) throws RemoteException;

    String getSplitBinderName(int apiId) throws RemoteException;

    int[] registerUpdatePlugin(List<PluginRequest> requests, String packageName) throws RemoteException;
}
