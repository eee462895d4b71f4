package com.brabefen.luna.ui.main.house.lock;

import android.content.Intent;
import android.content.res.Resources;

import com.brabefen.ble2.LockAction;
import com.brabefen.ble2.proto.DoorState;
import com.brabefen.luna.Luna;
import com.brabefen.luna.model.Bridge;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.model.LockStatus;
import com.brabefen.luna.system.authentication.AuthenticationOperation;
import com.quabevan.ble2.proto.UnitySettings;
import com.quabevan.error.BrabeFenOperationException;

/**
 * What a {@link SeamlessController} tells the screen or view model that operates a lock through it:
 * the lock's state as it changes, the outcome of each operation over Bluetooth or a bridge, and the
 * prompts the user has to answer.
 */
public interface LockOperationListener {

    /** Resources for the texts handed to {@link #onDisplayText}; the app's own by default. */
    default Resources getResources() {
        return Luna.getApp().getResources();
    }

    void onEvent(LockStatus lockStatus, DoorState doorState, boolean isRemoteEvent);

    void onPerformLockOperation(LockAction lockAction, boolean isFromAuthenticationResult);

    void onBluetoothOperationSuccess(Lock lock);

    void onBluetoothConnectionFailure(String result, String errorString);

    void onBridgeOperationSuccess(Bridge bridge);

    void onRemoteOperationFailed(LockStatus lockStatus, Lock lock);

    void onTransportTypeChange(boolean usingBridge);

    void linkedOperationEvent(LockStatus lockStatus, String linkedLockId, boolean linkedOperationError);

    void onUnitySettings(UnitySettings unitySettings);

    void onUpdateUIWithLock(boolean hasAccessNow, String nextAccessTime);

    void onDisplayText(String text);

    void onCheckNestStatus(LockAction lockAction);

    void onCheckPendingKeypad();

    void onCheckPendingDoorPositionSensor();

    void onManageBatteryNotification();

    void onSaveDeviceLocation(Lock lock, Boolean entered);

    void scheduleForceUnlockPopup(boolean enable, LockStatus newLockStatus);

    void showRepairFlow(boolean enable);

    void showKeyExchangeDialog();

    void showAuthenticationRequiredPrompt(AuthenticationOperation operation);

    void startAuthenticationIntent(Intent intent);

    void onAuthenticationFailed(BrabeFenOperationException.OperationErrorCode operationErrorCode);
}
