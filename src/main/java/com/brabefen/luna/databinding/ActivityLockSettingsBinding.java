/*
 * Holds typed references to the views of the activity_lock_settings layout, so callers reach
 * lock-settings controls without their own id lookups or casts. The static inflate methods build
 * the view tree and pass its root to bind. bind casts that root to CoordinatorLayout, finds 97
 * descendants by id, checks each for null and passes them all, in a fixed order, to the
 * constructor. The constructor only stores references, so a binding made through bind has every
 * field non-null, while one built directly holds whatever it was given. A missing view stops bind
 * at the first failed lookup with a NullPointerException naming that id; a view of the wrong class
 * shows up as a ClassCastException instead.
 */
package com.brabefen.luna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brabefen.luna.R;
import com.brabefen.luna.commons.widgets.RippleTitleValueView;
import com.brabefen.luna.commons.widgets.TitledViewGroup;
import com.brabefen.luna.ui.widgets.BadgeView;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Every field is final and set once in the constructor, so the same view objects stay bound for
 * the binding's whole life, though the views themselves stay mutable. Implementing ViewBinding
 * only requires getRoot; all lookup and validation work lives in the static bind method.
 */
public final class ActivityLockSettingsBinding implements ViewBinding {
  /**
   * Top view of the inflated tree and the value getRoot returns. bind fills it by casting the view
   * it receives, not by a search, so a root of any other class fails with ClassCastException
   * before any child is looked up.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  /**
   * Holds the very same object as rootView, because bind fills both from one cast of its argument;
   * the descendant lookup never matches the root itself. A property set through either field is
   * seen through the other.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayoutA;

  @NonNull
  public final FrameLayout currentWifiStatus;

  /**
   * Looked up from the root independently of currentWifiStatus, so nothing here ensures this title
   * sits inside that frame; the shared prefix is the only link between them.
   */
  @NonNull
  public final TextView currentWifiStatusTitle;

  /**
   * Typed as TitledViewGroup, so the assignment in bind casts whatever view carries this id to
   * that class; a plain ViewGroup under the id would throw ClassCastException at bind time.
   */
  @NonNull
  public final TitledViewGroup externalPlatforms;

  /**
   * Uses the lockSetting prefix without the s, unlike its neighbours; a rename has to change the
   * layout id, this field, the constructor parameter and the lookup in bind together.
   */
  @NonNull
  public final TextView lockSettingSecureRemoteAccessMessage;

  /**
   * Has no matching title field, unlike most FrameLayout rows here, so any text the layout nests
   * inside it can only be reached by searching from this container.
   */
  @NonNull
  public final FrameLayout lockSettingsActiveMonitoringContainer;

  /**
   * First of several RippleTitleValueView fields; code that needs that class's own methods calls
   * them through these fields directly, since bind has already done the cast.
   */
  @NonNull
  public final RippleTitleValueView lockSettingsAutoCloseContainer;

  @NonNull
  public final RippleTitleValueView lockSettingsAutoLockContainer;

  @NonNull
  public final RippleTitleValueView lockSettingsAutoOpenContainer;

  @NonNull
  public final RippleTitleValueView lockSettingsAutoReLockContainer;

  @NonNull
  public final TitledViewGroup lockSettingsAutomationGroup;

  @NonNull
  public final RippleTitleValueView lockSettingsAutounlockContainer;

  @NonNull
  public final FrameLayout lockSettingsCalibrateContainer;

  @NonNull
  public final TextView lockSettingsCalibrateTitle;

  @NonNull
  public final FrameLayout lockSettingsConnectWifiContainer;

  @NonNull
  public final TextView lockSettingsConnectWifiTitle;

  /**
   * The only BadgeView in the binding. Like every other field it is required, so a layout that
   * leaves the badge out makes bind throw rather than leave this field null.
   */
  @NonNull
  public final BadgeView lockSettingsDeviceInfoBadge;

  @NonNull
  public final FrameLayout lockSettingsDeviceInfoContainer;

  @NonNull
  public final TextView lockSettingsDeviceInfoTitle;

  /**
   * Field names follow the layout ids exactly, so this long name must match the android:id in the
   * layout; renaming either side breaks the R.id reference used in bind.
   */
  @NonNull
  public final FrameLayout lockSettingsDisableCameraWhenUnlockingLockContainer;

  @NonNull
  public final TextView lockSettingsDisableCameraWhenUnlockingLockTitle;

  /**
   * SwitchMaterial fields expose checked state directly without a cast; bind requires the view
   * under each such id to be a SwitchMaterial or a subclass of it.
   */
  @NonNull
  public final SwitchMaterial lockSettingsDisableEntryCodesSecureModeSwitch;

  @NonNull
  public final FrameLayout lockSettingsDisarmYourAlarmWhenUnlockYourLockContainer;

  @NonNull
  public final TextView lockSettingsDisarmYourAlarmWhenUnlockYourLockTitle;

  @NonNull
  public final FrameLayout lockSettingsDisconnectWifiContainer;

  @NonNull
  public final TextView lockSettingsDisconnectWifiTitle;

  /**
   * Bound as a single RippleTitleValueView with no separate title field, unlike the FrameLayout
   * rows that come with a TextView partner.
   */
  @NonNull
  public final RippleTitleValueView lockSettingsDoorAjarNotification;

  @NonNull
  public final RippleTitleValueView lockSettingsDoorsenseContainer;

  @NonNull
  public final TitledViewGroup lockSettingsDoorsenseGroup;

  @NonNull
  public final RippleTitleValueView lockSettingsDualLock;

  @NonNull
  public final SwitchMaterial lockSettingsEnableLegacyTagSwitch;

  /**
   * A TextView, while its partner lockSettingsEventTriggerTimeContainer is a FrameLayout; the two
   * are separate lookups that each require a different class.
   */
  @NonNull
  public final TextView lockSettingsEventTriggerTime;

  @NonNull
  public final FrameLayout lockSettingsEventTriggerTimeContainer;

  /**
   * A FrameLayout without the Container suffix its siblings carry; its matching text view is the
   * separate field lockSettingsHandingCalibrationTitle.
   */
  @NonNull
  public final FrameLayout lockSettingsHandingCalibration;

  @NonNull
  public final TextView lockSettingsHandingCalibrationTitle;

  /**
   * The message and the switch below are separate fields with separate lookups; bind enforces no
   * relationship between them.
   */
  @NonNull
  public final TextView lockSettingsHideEntyCodesMessage;

  @NonNull
  public final SwitchMaterial lockSettingsHideEntyCodesSwitch;

  /**
   * Like the other TitledViewGroup fields, bound on its own. If the layout nests rows inside it,
   * changing its visibility also affects those rows, which this class does not track.
   */
  @NonNull
  public final TitledViewGroup lockSettingsHomeIntegrationsFrame;

  @NonNull
  public final TitledViewGroup lockSettingsInformationGroup;

  @NonNull
  public final FrameLayout lockSettingsInsideButtonContainer;

  @NonNull
  public final TextView lockSettingsInsideButtonTitle;

  @NonNull
  public final FrameLayout lockSettingsInstallationInstructionContainer;

  @NonNull
  public final TextView lockSettingsInstallationInstructionTitle;

  @NonNull
  public final TitledViewGroup lockSettingsLockControlsGroup;

  @NonNull
  public final RippleTitleValueView lockSettingsLowBatteryUnlockContainer;

  @NonNull
  public final FrameLayout lockSettingsMatterContainer;

  @NonNull
  public final TextView lockSettingsMatterTitle;

  /**
   * Named without a Switch suffix but typed SwitchMaterial, as are
   * lockSettingsMultiPointNotification and lockSettingsNotifyWhenOffline.
   */
  @NonNull
  public final SwitchMaterial lockSettingsMotionAlert;

  @NonNull
  public final TitledViewGroup lockSettingsMotionDetectionGroup;

  @NonNull
  public final SwitchMaterial lockSettingsMultiPointNotification;

  @NonNull
  public final TextView lockSettingsMultiPointNotificationMessage;

  @NonNull
  public final RippleTitleValueView lockSettingsName;

  @NonNull
  public final TitledViewGroup lockSettingsNotificationsGroup;

  @NonNull
  public final SwitchMaterial lockSettingsNotifyWhenOffline;

  @NonNull
  public final TitledViewGroup lockSettingsPlatformsGroup;

  @NonNull
  public final FrameLayout lockSettingsProgrammingCodeContainer;

  @NonNull
  public final TextView lockSettingsProgrammingCodeTitle;

  @NonNull
  public final FrameLayout lockSettingsPulseLengthAdjustmentContainer;

  @NonNull
  public final TextView lockSettingsPulseLengthAdjustmentTitle;

  @NonNull
  public final FrameLayout lockSettingsRecordVideoIfLockIsTamperedContainer;

  @NonNull
  public final TextView lockSettingsRecordVideoIfLockIsTamperedTitle;

  @NonNull
  public final FrameLayout lockSettingsRecordVideoWhenUserOperatesLockContainer;

  @NonNull
  public final TextView lockSettingsRecordVideoWhenUserOperatesLockTitle;

  /**
   * Another FrameLayout with no title field beside it, so only the container is reachable through
   * the binding.
   */
  @NonNull
  public final FrameLayout lockSettingsResetContainer;

  @NonNull
  public final SwitchMaterial lockSettingsSecureRemoteAccessSwitch;

  @NonNull
  public final TitledViewGroup lockSettingsSecurityGroup;

  @NonNull
  public final TextView lockSettingsShabbatModeMessage;

  @NonNull
  public final SwitchMaterial lockSettingsShabbatModeSwitch;

  /**
   * A TextView on its own, with no container or switch field beside it in this binding.
   */
  @NonNull
  public final TextView lockSettingsSmartAlert;

  @NonNull
  public final TitledViewGroup lockSettingsSoundsGroup;

  @NonNull
  public final SwitchMaterial lockSettingsSoundsSwitch;

  @NonNull
  public final FrameLayout lockSettingsSwitchWifiContainer;

  @NonNull
  public final TextView lockSettingsSwitchWifiTitle;

  /**
   * The text view carries the bare name here, and the FrameLayout partner
   * lockSettingsTamperNotificationsContainer carries the Container suffix.
   */
  @NonNull
  public final TextView lockSettingsTamperNotifications;

  @NonNull
  public final FrameLayout lockSettingsTamperNotificationsContainer;

  @NonNull
  public final FrameLayout lockSettingsTroubleshootingContainer;

  @NonNull
  public final TextView lockSettingsTroubleshootingTitle;

  /**
   * lockSettingsUnityDevice and lockSettingsUnityKeypad are plain TextViews bound alongside the
   * TitledViewGroup lockSettingsUnityFrame; the binding exposes them separately whether or not the
   * layout nests them inside it.
   */
  @NonNull
  public final TextView lockSettingsUnityDevice;

  @NonNull
  public final TitledViewGroup lockSettingsUnityFrame;

  @NonNull
  public final TextView lockSettingsUnityKeypad;

  @NonNull
  public final RippleTitleValueView lockSettingsUnlatchTimeContainer;

  @NonNull
  public final FrameLayout lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedContainer;

  @NonNull
  public final TextView lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedTitle;

  @NonNull
  public final TitledViewGroup lockSettingsUtilitiesGroup;

  /**
   * Named without the Container suffix yet typed FrameLayout, and paired by name with
   * lockSettingsVacationModeTitle.
   */
  @NonNull
  public final FrameLayout lockSettingsVacationMode;

  @NonNull
  public final TextView lockSettingsVacationModeTitle;

  @NonNull
  public final FrameLayout lockSettingsWifiConnectionContainer;

  @NonNull
  public final TextView lockSettingsWifiConnectionTitle;

  @NonNull
  public final FrameLayout lockSettingsWifiSignalContainer;

  @NonNull
  public final TextView lockSettingsWifiSignalTitle;

  @NonNull
  public final RippleTitleValueView lockSettingsYaleDotContainer;

  @NonNull
  public final FrameLayout lockSettingsZwaveContainer;

  @NonNull
  public final TextView lockSettingsZwaveTitle;

  /**
   * Declared as LinearLayout, so callers have LinearLayout and View methods on it without a cast.
   */
  @NonNull
  public final LinearLayout mainItemContainer;

  /**
   * Typed as LinearLayout, not ProgressBar. The view with this id must be a LinearLayout or a
   * subclass, and callers drive it only through LinearLayout and View methods such as
   * setVisibility.
   */
  @NonNull
  public final LinearLayout progressBar;

  /**
   * This is the androidx.appcompat Toolbar, not android.widget.Toolbar. The two classes are
   * unrelated, so a layout using the platform class under this id would make bind throw
   * ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Required like every other view: removing this LinearLayout from the layout makes bind fail
   * with its id.
   */
  @NonNull
  public final LinearLayout uselessLinearlayout;

  /**
   * Last field. Declaration order, constructor parameters and the arguments passed in bind follow
   * one sequence, and only the match between parameters and arguments affects correctness.
   */
  @NonNull
  public final TextView yaleSmartModule;

  /**
   * Stores each reference as given, with no null or type checks; bind is the path that validates
   * the views first. Parameters are positional and many share a type, so swapping two FrameLayout
   * or two TextView arguments still compiles but binds the wrong views. For example,
   * lockSettingsCalibrateContainer and lockSettingsConnectWifiContainer would silently trade
   * places. Adding a view needs a field, a parameter, an assignment, a lookup in bind and an
   * argument in the same position.
   */
  public ActivityLockSettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinatorLayoutA, @NonNull FrameLayout currentWifiStatus,
      @NonNull TextView currentWifiStatusTitle, @NonNull TitledViewGroup externalPlatforms,
      @NonNull TextView lockSettingSecureRemoteAccessMessage,
      @NonNull FrameLayout lockSettingsActiveMonitoringContainer,
      @NonNull RippleTitleValueView lockSettingsAutoCloseContainer,
      @NonNull RippleTitleValueView lockSettingsAutoLockContainer,
      @NonNull RippleTitleValueView lockSettingsAutoOpenContainer,
      @NonNull RippleTitleValueView lockSettingsAutoReLockContainer,
      @NonNull TitledViewGroup lockSettingsAutomationGroup,
      @NonNull RippleTitleValueView lockSettingsAutounlockContainer,
      @NonNull FrameLayout lockSettingsCalibrateContainer, @NonNull TextView lockSettingsCalibrateTitle,
      @NonNull FrameLayout lockSettingsConnectWifiContainer,
      @NonNull TextView lockSettingsConnectWifiTitle, @NonNull BadgeView lockSettingsDeviceInfoBadge,
      @NonNull FrameLayout lockSettingsDeviceInfoContainer,
      @NonNull TextView lockSettingsDeviceInfoTitle,
      @NonNull FrameLayout lockSettingsDisableCameraWhenUnlockingLockContainer,
      @NonNull TextView lockSettingsDisableCameraWhenUnlockingLockTitle,
      @NonNull SwitchMaterial lockSettingsDisableEntryCodesSecureModeSwitch,
      @NonNull FrameLayout lockSettingsDisarmYourAlarmWhenUnlockYourLockContainer,
      @NonNull TextView lockSettingsDisarmYourAlarmWhenUnlockYourLockTitle,
      @NonNull FrameLayout lockSettingsDisconnectWifiContainer,
      @NonNull TextView lockSettingsDisconnectWifiTitle,
      @NonNull RippleTitleValueView lockSettingsDoorAjarNotification,
      @NonNull RippleTitleValueView lockSettingsDoorsenseContainer,
      @NonNull TitledViewGroup lockSettingsDoorsenseGroup,
      @NonNull RippleTitleValueView lockSettingsDualLock,
      @NonNull SwitchMaterial lockSettingsEnableLegacyTagSwitch,
      @NonNull TextView lockSettingsEventTriggerTime,
      @NonNull FrameLayout lockSettingsEventTriggerTimeContainer,
      @NonNull FrameLayout lockSettingsHandingCalibration,
      @NonNull TextView lockSettingsHandingCalibrationTitle,
      @NonNull TextView lockSettingsHideEntyCodesMessage,
      @NonNull SwitchMaterial lockSettingsHideEntyCodesSwitch,
      @NonNull TitledViewGroup lockSettingsHomeIntegrationsFrame,
      @NonNull TitledViewGroup lockSettingsInformationGroup,
      @NonNull FrameLayout lockSettingsInsideButtonContainer,
      @NonNull TextView lockSettingsInsideButtonTitle,
      @NonNull FrameLayout lockSettingsInstallationInstructionContainer,
      @NonNull TextView lockSettingsInstallationInstructionTitle,
      @NonNull TitledViewGroup lockSettingsLockControlsGroup,
      @NonNull RippleTitleValueView lockSettingsLowBatteryUnlockContainer,
      @NonNull FrameLayout lockSettingsMatterContainer, @NonNull TextView lockSettingsMatterTitle,
      @NonNull SwitchMaterial lockSettingsMotionAlert,
      @NonNull TitledViewGroup lockSettingsMotionDetectionGroup,
      @NonNull SwitchMaterial lockSettingsMultiPointNotification,
      @NonNull TextView lockSettingsMultiPointNotificationMessage,
      @NonNull RippleTitleValueView lockSettingsName,
      @NonNull TitledViewGroup lockSettingsNotificationsGroup,
      @NonNull SwitchMaterial lockSettingsNotifyWhenOffline,
      @NonNull TitledViewGroup lockSettingsPlatformsGroup,
      @NonNull FrameLayout lockSettingsProgrammingCodeContainer,
      @NonNull TextView lockSettingsProgrammingCodeTitle,
      @NonNull FrameLayout lockSettingsPulseLengthAdjustmentContainer,
      @NonNull TextView lockSettingsPulseLengthAdjustmentTitle,
      @NonNull FrameLayout lockSettingsRecordVideoIfLockIsTamperedContainer,
      @NonNull TextView lockSettingsRecordVideoIfLockIsTamperedTitle,
      @NonNull FrameLayout lockSettingsRecordVideoWhenUserOperatesLockContainer,
      @NonNull TextView lockSettingsRecordVideoWhenUserOperatesLockTitle,
      @NonNull FrameLayout lockSettingsResetContainer,
      @NonNull SwitchMaterial lockSettingsSecureRemoteAccessSwitch,
      @NonNull TitledViewGroup lockSettingsSecurityGroup,
      @NonNull TextView lockSettingsShabbatModeMessage,
      @NonNull SwitchMaterial lockSettingsShabbatModeSwitch, @NonNull TextView lockSettingsSmartAlert,
      @NonNull TitledViewGroup lockSettingsSoundsGroup,
      @NonNull SwitchMaterial lockSettingsSoundsSwitch,
      @NonNull FrameLayout lockSettingsSwitchWifiContainer,
      @NonNull TextView lockSettingsSwitchWifiTitle,
      @NonNull TextView lockSettingsTamperNotifications,
      @NonNull FrameLayout lockSettingsTamperNotificationsContainer,
      @NonNull FrameLayout lockSettingsTroubleshootingContainer,
      @NonNull TextView lockSettingsTroubleshootingTitle,
      @NonNull TextView lockSettingsUnityDevice, @NonNull TitledViewGroup lockSettingsUnityFrame,
      @NonNull TextView lockSettingsUnityKeypad,
      @NonNull RippleTitleValueView lockSettingsUnlatchTimeContainer,
      @NonNull FrameLayout lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedContainer,
      @NonNull TextView lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedTitle,
      @NonNull TitledViewGroup lockSettingsUtilitiesGroup,
      @NonNull FrameLayout lockSettingsVacationMode,
      @NonNull TextView lockSettingsVacationModeTitle,
      @NonNull FrameLayout lockSettingsWifiConnectionContainer,
      @NonNull TextView lockSettingsWifiConnectionTitle,
      @NonNull FrameLayout lockSettingsWifiSignalContainer,
      @NonNull TextView lockSettingsWifiSignalTitle,
      @NonNull RippleTitleValueView lockSettingsYaleDotContainer,
      @NonNull FrameLayout lockSettingsZwaveContainer, @NonNull TextView lockSettingsZwaveTitle,
      @NonNull LinearLayout mainItemContainer, @NonNull LinearLayout progressBar,
      @NonNull Toolbar toolbar, @NonNull LinearLayout uselessLinearlayout,
      @NonNull TextView yaleSmartModule) {
    // Plain field stores, so the binding's state is exactly the argument list; the order of these
    // assignments has no effect.
    this.rootView = rootView;
    // When called from bind this receives the same object as rootView.
    this.coordinatorLayoutA = coordinatorLayoutA;
    this.currentWifiStatus = currentWifiStatus;
    this.currentWifiStatusTitle = currentWifiStatusTitle;
    this.externalPlatforms = externalPlatforms;
    this.lockSettingSecureRemoteAccessMessage = lockSettingSecureRemoteAccessMessage;
    this.lockSettingsActiveMonitoringContainer = lockSettingsActiveMonitoringContainer;
    this.lockSettingsAutoCloseContainer = lockSettingsAutoCloseContainer;
    this.lockSettingsAutoLockContainer = lockSettingsAutoLockContainer;
    this.lockSettingsAutoOpenContainer = lockSettingsAutoOpenContainer;
    this.lockSettingsAutoReLockContainer = lockSettingsAutoReLockContainer;
    this.lockSettingsAutomationGroup = lockSettingsAutomationGroup;
    this.lockSettingsAutounlockContainer = lockSettingsAutounlockContainer;
    this.lockSettingsCalibrateContainer = lockSettingsCalibrateContainer;
    this.lockSettingsCalibrateTitle = lockSettingsCalibrateTitle;
    this.lockSettingsConnectWifiContainer = lockSettingsConnectWifiContainer;
    this.lockSettingsConnectWifiTitle = lockSettingsConnectWifiTitle;
    this.lockSettingsDeviceInfoBadge = lockSettingsDeviceInfoBadge;
    this.lockSettingsDeviceInfoContainer = lockSettingsDeviceInfoContainer;
    this.lockSettingsDeviceInfoTitle = lockSettingsDeviceInfoTitle;
    this.lockSettingsDisableCameraWhenUnlockingLockContainer = lockSettingsDisableCameraWhenUnlockingLockContainer;
    this.lockSettingsDisableCameraWhenUnlockingLockTitle = lockSettingsDisableCameraWhenUnlockingLockTitle;
    this.lockSettingsDisableEntryCodesSecureModeSwitch = lockSettingsDisableEntryCodesSecureModeSwitch;
    this.lockSettingsDisarmYourAlarmWhenUnlockYourLockContainer = lockSettingsDisarmYourAlarmWhenUnlockYourLockContainer;
    this.lockSettingsDisarmYourAlarmWhenUnlockYourLockTitle = lockSettingsDisarmYourAlarmWhenUnlockYourLockTitle;
    this.lockSettingsDisconnectWifiContainer = lockSettingsDisconnectWifiContainer;
    this.lockSettingsDisconnectWifiTitle = lockSettingsDisconnectWifiTitle;
    this.lockSettingsDoorAjarNotification = lockSettingsDoorAjarNotification;
    this.lockSettingsDoorsenseContainer = lockSettingsDoorsenseContainer;
    this.lockSettingsDoorsenseGroup = lockSettingsDoorsenseGroup;
    this.lockSettingsDualLock = lockSettingsDualLock;
    this.lockSettingsEnableLegacyTagSwitch = lockSettingsEnableLegacyTagSwitch;
    this.lockSettingsEventTriggerTime = lockSettingsEventTriggerTime;
    this.lockSettingsEventTriggerTimeContainer = lockSettingsEventTriggerTimeContainer;
    this.lockSettingsHandingCalibration = lockSettingsHandingCalibration;
    this.lockSettingsHandingCalibrationTitle = lockSettingsHandingCalibrationTitle;
    this.lockSettingsHideEntyCodesMessage = lockSettingsHideEntyCodesMessage;
    this.lockSettingsHideEntyCodesSwitch = lockSettingsHideEntyCodesSwitch;
    this.lockSettingsHomeIntegrationsFrame = lockSettingsHomeIntegrationsFrame;
    this.lockSettingsInformationGroup = lockSettingsInformationGroup;
    this.lockSettingsInsideButtonContainer = lockSettingsInsideButtonContainer;
    this.lockSettingsInsideButtonTitle = lockSettingsInsideButtonTitle;
    this.lockSettingsInstallationInstructionContainer = lockSettingsInstallationInstructionContainer;
    this.lockSettingsInstallationInstructionTitle = lockSettingsInstallationInstructionTitle;
    this.lockSettingsLockControlsGroup = lockSettingsLockControlsGroup;
    this.lockSettingsLowBatteryUnlockContainer = lockSettingsLowBatteryUnlockContainer;
    this.lockSettingsMatterContainer = lockSettingsMatterContainer;
    this.lockSettingsMatterTitle = lockSettingsMatterTitle;
    this.lockSettingsMotionAlert = lockSettingsMotionAlert;
    this.lockSettingsMotionDetectionGroup = lockSettingsMotionDetectionGroup;
    this.lockSettingsMultiPointNotification = lockSettingsMultiPointNotification;
    this.lockSettingsMultiPointNotificationMessage = lockSettingsMultiPointNotificationMessage;
    this.lockSettingsName = lockSettingsName;
    this.lockSettingsNotificationsGroup = lockSettingsNotificationsGroup;
    this.lockSettingsNotifyWhenOffline = lockSettingsNotifyWhenOffline;
    this.lockSettingsPlatformsGroup = lockSettingsPlatformsGroup;
    this.lockSettingsProgrammingCodeContainer = lockSettingsProgrammingCodeContainer;
    this.lockSettingsProgrammingCodeTitle = lockSettingsProgrammingCodeTitle;
    this.lockSettingsPulseLengthAdjustmentContainer = lockSettingsPulseLengthAdjustmentContainer;
    this.lockSettingsPulseLengthAdjustmentTitle = lockSettingsPulseLengthAdjustmentTitle;
    this.lockSettingsRecordVideoIfLockIsTamperedContainer = lockSettingsRecordVideoIfLockIsTamperedContainer;
    this.lockSettingsRecordVideoIfLockIsTamperedTitle = lockSettingsRecordVideoIfLockIsTamperedTitle;
    this.lockSettingsRecordVideoWhenUserOperatesLockContainer = lockSettingsRecordVideoWhenUserOperatesLockContainer;
    this.lockSettingsRecordVideoWhenUserOperatesLockTitle = lockSettingsRecordVideoWhenUserOperatesLockTitle;
    this.lockSettingsResetContainer = lockSettingsResetContainer;
    this.lockSettingsSecureRemoteAccessSwitch = lockSettingsSecureRemoteAccessSwitch;
    this.lockSettingsSecurityGroup = lockSettingsSecurityGroup;
    this.lockSettingsShabbatModeMessage = lockSettingsShabbatModeMessage;
    this.lockSettingsShabbatModeSwitch = lockSettingsShabbatModeSwitch;
    this.lockSettingsSmartAlert = lockSettingsSmartAlert;
    this.lockSettingsSoundsGroup = lockSettingsSoundsGroup;
    this.lockSettingsSoundsSwitch = lockSettingsSoundsSwitch;
    this.lockSettingsSwitchWifiContainer = lockSettingsSwitchWifiContainer;
    this.lockSettingsSwitchWifiTitle = lockSettingsSwitchWifiTitle;
    this.lockSettingsTamperNotifications = lockSettingsTamperNotifications;
    this.lockSettingsTamperNotificationsContainer = lockSettingsTamperNotificationsContainer;
    this.lockSettingsTroubleshootingContainer = lockSettingsTroubleshootingContainer;
    this.lockSettingsTroubleshootingTitle = lockSettingsTroubleshootingTitle;
    this.lockSettingsUnityDevice = lockSettingsUnityDevice;
    this.lockSettingsUnityFrame = lockSettingsUnityFrame;
    this.lockSettingsUnityKeypad = lockSettingsUnityKeypad;
    this.lockSettingsUnlatchTimeContainer = lockSettingsUnlatchTimeContainer;
    this.lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedContainer = lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedContainer;
    this.lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedTitle = lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedTitle;
    this.lockSettingsUtilitiesGroup = lockSettingsUtilitiesGroup;
    this.lockSettingsVacationMode = lockSettingsVacationMode;
    this.lockSettingsVacationModeTitle = lockSettingsVacationModeTitle;
    this.lockSettingsWifiConnectionContainer = lockSettingsWifiConnectionContainer;
    this.lockSettingsWifiConnectionTitle = lockSettingsWifiConnectionTitle;
    this.lockSettingsWifiSignalContainer = lockSettingsWifiSignalContainer;
    this.lockSettingsWifiSignalTitle = lockSettingsWifiSignalTitle;
    this.lockSettingsYaleDotContainer = lockSettingsYaleDotContainer;
    this.lockSettingsZwaveContainer = lockSettingsZwaveContainer;
    this.lockSettingsZwaveTitle = lockSettingsZwaveTitle;
    this.mainItemContainer = mainItemContainer;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
    this.uselessLinearlayout = uselessLinearlayout;
    this.yaleSmartModule = yaleSmartModule;
  }

  /**
   * Meets the ViewBinding contract with a covariant CoordinatorLayout return, so callers get the
   * concrete layout class without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the stored root rather than doing a new lookup, so each call yields the same object.
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the tree is built with no parent to supply layout
   * params and is left detached.
   */
  @NonNull
  public static ActivityLockSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater builds the tree without creating parent-specific layout
    // params for the root. Passing false also keeps the three-argument method away from
    // parent.addView, which would throw on null.
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true and a null parent,
   * parent.addView throws NullPointerException after inflation has already happened.
   */
  @NonNull
  public static ActivityLockSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching. The inflater then uses parent
    // only to build matching LayoutParams and returns the layout's own root rather than parent,
    // which matters because bind casts the returned view to CoordinatorLayout.
    View root = inflater.inflate(R.layout.activity_lock_settings, parent, false);
    // Attachment is done by hand after inflation, adding the root as the last child of parent with
    // the params built above.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attachment, so if bind throws, the root is already added to parent.
    return bind(root);
  }

  /**
   * Validates and captures every required view under rootView. rootView must be this layout's root
   * CoordinatorLayout: a view of another class fails with ClassCastException, and a
   * CoordinatorLayout from some other tree fails with NullPointerException naming the first id not
   * found among its descendants.
   */
  @NonNull
  public static ActivityLockSettingsBinding bind(@NonNull View rootView) {
    // Every child view is required; the first one not found ends the lookup with its id.
    int id;
    // Labeled block: each failed check breaks to the code after the block, with id still holding
    // the id just searched, and only a complete run reaches the return inside. Java's
    // definite-assignment rule accepts the uninitialized id because every break is preceded by an
    // assignment, so any new check must set id before its break.
    missingId: {
      // A cast, not a lookup, because findChildViewById searches only the root's descendants and
      // never matches the root itself. This cast runs first, so a root of the wrong class throws
      // ClassCastException before any missing-id reporting can happen.
      CoordinatorLayout coordinatorLayoutA = (CoordinatorLayout) rootView;

      // Setting id before searching is what lets the failure path name this view; the same
      // two-step pattern repeats for all 97 lookups.
      id = R.id.currentWifiStatus;
      // findChildViewById loops over the root's direct children and calls findViewById on each, so
      // if the layout reuses an id, the first match in that depth-first order wins. The generic
      // result is cast to FrameLayout at this assignment, so a view of another class under the id
      // throws ClassCastException here instead of reaching the null check.
      FrameLayout currentWifiStatus = ViewBindings.findChildViewById(rootView, id);
      if (currentWifiStatus == null) {
        break missingId;
      }

      id = R.id.currentWifiStatusTitle;
      // Each lookup starts again from the root rather than from currentWifiStatus, so finding this
      // title does not depend on it being nested in the frame above. The cost is one descendant
      // search per field, 97 searches per bind.
      TextView currentWifiStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (currentWifiStatusTitle == null) {
        break missingId;
      }

      id = R.id.externalPlatforms;
      TitledViewGroup externalPlatforms = ViewBindings.findChildViewById(rootView, id);
      // A null here stops the sequence, and views later in the order are never searched, so only
      // this first missing id is reported even if several are absent.
      if (externalPlatforms == null) {
        break missingId;
      }

      id = R.id.lockSettingSecureRemoteAccessMessage;
      TextView lockSettingSecureRemoteAccessMessage = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingSecureRemoteAccessMessage == null) {
        break missingId;
      }

      id = R.id.lockSettingsActiveMonitoringContainer;
      FrameLayout lockSettingsActiveMonitoringContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsActiveMonitoringContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsAutoCloseContainer;
      // The class a lookup expects comes from the declared type of the local, here
      // RippleTitleValueView. Changing a view's class in the layout means changing this local, the
      // field and the constructor parameter together.
      RippleTitleValueView lockSettingsAutoCloseContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsAutoCloseContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsAutoLockContainer;
      RippleTitleValueView lockSettingsAutoLockContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsAutoLockContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsAutoOpenContainer;
      RippleTitleValueView lockSettingsAutoOpenContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsAutoOpenContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsAutoReLockContainer;
      RippleTitleValueView lockSettingsAutoReLockContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsAutoReLockContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsAutomationGroup;
      TitledViewGroup lockSettingsAutomationGroup = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsAutomationGroup == null) {
        break missingId;
      }

      id = R.id.lockSettingsAutounlockContainer;
      RippleTitleValueView lockSettingsAutounlockContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsAutounlockContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsCalibrateContainer;
      FrameLayout lockSettingsCalibrateContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsCalibrateContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsCalibrateTitle;
      TextView lockSettingsCalibrateTitle = ViewBindings.findChildViewById(rootView, id);
      // Example: if the layout lacked lockSettingsCalibrateTitle, every check up to
      // lockSettingsCalibrateContainer passes, this lookup returns null and the break leaves id
      // equal to R.id.lockSettingsCalibrateTitle. bind then throws with a message of the form
      // Missing required view with ID: <package>:id/lockSettingsCalibrateTitle.
      if (lockSettingsCalibrateTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsConnectWifiContainer;
      FrameLayout lockSettingsConnectWifiContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsConnectWifiContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsConnectWifiTitle;
      TextView lockSettingsConnectWifiTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsConnectWifiTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsDeviceInfoBadge;
      // The only BadgeView lookup; a layout placing any view that is not a BadgeView under this id
      // fails the cast at this line.
      BadgeView lockSettingsDeviceInfoBadge = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDeviceInfoBadge == null) {
        break missingId;
      }

      id = R.id.lockSettingsDeviceInfoContainer;
      FrameLayout lockSettingsDeviceInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDeviceInfoContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsDeviceInfoTitle;
      TextView lockSettingsDeviceInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDeviceInfoTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsDisableCameraWhenUnlockingLockContainer;
      FrameLayout lockSettingsDisableCameraWhenUnlockingLockContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDisableCameraWhenUnlockingLockContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsDisableCameraWhenUnlockingLockTitle;
      TextView lockSettingsDisableCameraWhenUnlockingLockTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDisableCameraWhenUnlockingLockTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsDisableEntryCodesSecureModeSwitch;
      // SwitchMaterial extends SwitchCompat, so a plain SwitchCompat under this id fails the cast
      // even though it looks the same in the layout.
      SwitchMaterial lockSettingsDisableEntryCodesSecureModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDisableEntryCodesSecureModeSwitch == null) {
        break missingId;
      }

      id = R.id.lockSettingsDisarmYourAlarmWhenUnlockYourLockContainer;
      FrameLayout lockSettingsDisarmYourAlarmWhenUnlockYourLockContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDisarmYourAlarmWhenUnlockYourLockContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsDisarmYourAlarmWhenUnlockYourLockTitle;
      TextView lockSettingsDisarmYourAlarmWhenUnlockYourLockTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDisarmYourAlarmWhenUnlockYourLockTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsDisconnectWifiContainer;
      FrameLayout lockSettingsDisconnectWifiContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDisconnectWifiContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsDisconnectWifiTitle;
      TextView lockSettingsDisconnectWifiTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDisconnectWifiTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsDoorAjarNotification;
      RippleTitleValueView lockSettingsDoorAjarNotification = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDoorAjarNotification == null) {
        break missingId;
      }

      id = R.id.lockSettingsDoorsenseContainer;
      // Views set to GONE are still in the hierarchy and are found. Only views absent from the
      // inflated tree reach the failure path, including any that sit inside a ViewStub that has
      // not been inflated yet.
      RippleTitleValueView lockSettingsDoorsenseContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDoorsenseContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsDoorsenseGroup;
      TitledViewGroup lockSettingsDoorsenseGroup = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDoorsenseGroup == null) {
        break missingId;
      }

      id = R.id.lockSettingsDualLock;
      RippleTitleValueView lockSettingsDualLock = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsDualLock == null) {
        break missingId;
      }

      id = R.id.lockSettingsEnableLegacyTagSwitch;
      SwitchMaterial lockSettingsEnableLegacyTagSwitch = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsEnableLegacyTagSwitch == null) {
        break missingId;
      }

      id = R.id.lockSettingsEventTriggerTime;
      TextView lockSettingsEventTriggerTime = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsEventTriggerTime == null) {
        break missingId;
      }

      id = R.id.lockSettingsEventTriggerTimeContainer;
      FrameLayout lockSettingsEventTriggerTimeContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsEventTriggerTimeContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsHandingCalibration;
      // FrameLayout casts accept subclasses, so the layout may use any FrameLayout subclass under
      // this id without changing the binding.
      FrameLayout lockSettingsHandingCalibration = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsHandingCalibration == null) {
        break missingId;
      }

      id = R.id.lockSettingsHandingCalibrationTitle;
      TextView lockSettingsHandingCalibrationTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsHandingCalibrationTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsHideEntyCodesMessage;
      TextView lockSettingsHideEntyCodesMessage = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsHideEntyCodesMessage == null) {
        break missingId;
      }

      id = R.id.lockSettingsHideEntyCodesSwitch;
      SwitchMaterial lockSettingsHideEntyCodesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsHideEntyCodesSwitch == null) {
        break missingId;
      }

      id = R.id.lockSettingsHomeIntegrationsFrame;
      TitledViewGroup lockSettingsHomeIntegrationsFrame = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsHomeIntegrationsFrame == null) {
        break missingId;
      }

      id = R.id.lockSettingsInformationGroup;
      TitledViewGroup lockSettingsInformationGroup = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsInformationGroup == null) {
        break missingId;
      }

      id = R.id.lockSettingsInsideButtonContainer;
      FrameLayout lockSettingsInsideButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsInsideButtonContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsInsideButtonTitle;
      TextView lockSettingsInsideButtonTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsInsideButtonTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsInstallationInstructionContainer;
      FrameLayout lockSettingsInstallationInstructionContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsInstallationInstructionContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsInstallationInstructionTitle;
      TextView lockSettingsInstallationInstructionTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsInstallationInstructionTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsLockControlsGroup;
      TitledViewGroup lockSettingsLockControlsGroup = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsLockControlsGroup == null) {
        break missingId;
      }

      id = R.id.lockSettingsLowBatteryUnlockContainer;
      RippleTitleValueView lockSettingsLowBatteryUnlockContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsLowBatteryUnlockContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsMatterContainer;
      FrameLayout lockSettingsMatterContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsMatterContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsMatterTitle;
      TextView lockSettingsMatterTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsMatterTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsMotionAlert;
      // Cast to SwitchMaterial even though the id has no Switch suffix; the layout's view under
      // this id must be that class or a subclass.
      SwitchMaterial lockSettingsMotionAlert = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsMotionAlert == null) {
        break missingId;
      }

      id = R.id.lockSettingsMotionDetectionGroup;
      TitledViewGroup lockSettingsMotionDetectionGroup = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsMotionDetectionGroup == null) {
        break missingId;
      }

      id = R.id.lockSettingsMultiPointNotification;
      SwitchMaterial lockSettingsMultiPointNotification = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsMultiPointNotification == null) {
        break missingId;
      }

      id = R.id.lockSettingsMultiPointNotificationMessage;
      TextView lockSettingsMultiPointNotificationMessage = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsMultiPointNotificationMessage == null) {
        break missingId;
      }

      id = R.id.lockSettingsName;
      RippleTitleValueView lockSettingsName = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsName == null) {
        break missingId;
      }

      id = R.id.lockSettingsNotificationsGroup;
      TitledViewGroup lockSettingsNotificationsGroup = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsNotificationsGroup == null) {
        break missingId;
      }

      id = R.id.lockSettingsNotifyWhenOffline;
      SwitchMaterial lockSettingsNotifyWhenOffline = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsNotifyWhenOffline == null) {
        break missingId;
      }

      id = R.id.lockSettingsPlatformsGroup;
      TitledViewGroup lockSettingsPlatformsGroup = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsPlatformsGroup == null) {
        break missingId;
      }

      id = R.id.lockSettingsProgrammingCodeContainer;
      FrameLayout lockSettingsProgrammingCodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsProgrammingCodeContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsProgrammingCodeTitle;
      TextView lockSettingsProgrammingCodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsProgrammingCodeTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsPulseLengthAdjustmentContainer;
      FrameLayout lockSettingsPulseLengthAdjustmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsPulseLengthAdjustmentContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsPulseLengthAdjustmentTitle;
      TextView lockSettingsPulseLengthAdjustmentTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsPulseLengthAdjustmentTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsRecordVideoIfLockIsTamperedContainer;
      FrameLayout lockSettingsRecordVideoIfLockIsTamperedContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsRecordVideoIfLockIsTamperedContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsRecordVideoIfLockIsTamperedTitle;
      TextView lockSettingsRecordVideoIfLockIsTamperedTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsRecordVideoIfLockIsTamperedTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsRecordVideoWhenUserOperatesLockContainer;
      FrameLayout lockSettingsRecordVideoWhenUserOperatesLockContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsRecordVideoWhenUserOperatesLockContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsRecordVideoWhenUserOperatesLockTitle;
      TextView lockSettingsRecordVideoWhenUserOperatesLockTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsRecordVideoWhenUserOperatesLockTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsResetContainer;
      FrameLayout lockSettingsResetContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsResetContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsSecureRemoteAccessSwitch;
      SwitchMaterial lockSettingsSecureRemoteAccessSwitch = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsSecureRemoteAccessSwitch == null) {
        break missingId;
      }

      id = R.id.lockSettingsSecurityGroup;
      TitledViewGroup lockSettingsSecurityGroup = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsSecurityGroup == null) {
        break missingId;
      }

      id = R.id.lockSettingsShabbatModeMessage;
      TextView lockSettingsShabbatModeMessage = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsShabbatModeMessage == null) {
        break missingId;
      }

      id = R.id.lockSettingsShabbatModeSwitch;
      SwitchMaterial lockSettingsShabbatModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsShabbatModeSwitch == null) {
        break missingId;
      }

      id = R.id.lockSettingsSmartAlert;
      TextView lockSettingsSmartAlert = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsSmartAlert == null) {
        break missingId;
      }

      id = R.id.lockSettingsSoundsGroup;
      TitledViewGroup lockSettingsSoundsGroup = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsSoundsGroup == null) {
        break missingId;
      }

      id = R.id.lockSettingsSoundsSwitch;
      SwitchMaterial lockSettingsSoundsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsSoundsSwitch == null) {
        break missingId;
      }

      id = R.id.lockSettingsSwitchWifiContainer;
      FrameLayout lockSettingsSwitchWifiContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsSwitchWifiContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsSwitchWifiTitle;
      TextView lockSettingsSwitchWifiTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsSwitchWifiTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsTamperNotifications;
      TextView lockSettingsTamperNotifications = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsTamperNotifications == null) {
        break missingId;
      }

      id = R.id.lockSettingsTamperNotificationsContainer;
      FrameLayout lockSettingsTamperNotificationsContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsTamperNotificationsContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsTroubleshootingContainer;
      FrameLayout lockSettingsTroubleshootingContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsTroubleshootingContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsTroubleshootingTitle;
      TextView lockSettingsTroubleshootingTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsTroubleshootingTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsUnityDevice;
      TextView lockSettingsUnityDevice = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsUnityDevice == null) {
        break missingId;
      }

      id = R.id.lockSettingsUnityFrame;
      TitledViewGroup lockSettingsUnityFrame = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsUnityFrame == null) {
        break missingId;
      }

      id = R.id.lockSettingsUnityKeypad;
      TextView lockSettingsUnityKeypad = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsUnityKeypad == null) {
        break missingId;
      }

      id = R.id.lockSettingsUnlatchTimeContainer;
      RippleTitleValueView lockSettingsUnlatchTimeContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsUnlatchTimeContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedContainer;
      FrameLayout lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedTitle;
      TextView lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsUtilitiesGroup;
      TitledViewGroup lockSettingsUtilitiesGroup = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsUtilitiesGroup == null) {
        break missingId;
      }

      id = R.id.lockSettingsVacationMode;
      FrameLayout lockSettingsVacationMode = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsVacationMode == null) {
        break missingId;
      }

      id = R.id.lockSettingsVacationModeTitle;
      TextView lockSettingsVacationModeTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsVacationModeTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsWifiConnectionContainer;
      FrameLayout lockSettingsWifiConnectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsWifiConnectionContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsWifiConnectionTitle;
      TextView lockSettingsWifiConnectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsWifiConnectionTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsWifiSignalContainer;
      FrameLayout lockSettingsWifiSignalContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsWifiSignalContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsWifiSignalTitle;
      TextView lockSettingsWifiSignalTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsWifiSignalTitle == null) {
        break missingId;
      }

      id = R.id.lockSettingsYaleDotContainer;
      RippleTitleValueView lockSettingsYaleDotContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsYaleDotContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsZwaveContainer;
      FrameLayout lockSettingsZwaveContainer = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsZwaveContainer == null) {
        break missingId;
      }

      id = R.id.lockSettingsZwaveTitle;
      TextView lockSettingsZwaveTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockSettingsZwaveTitle == null) {
        break missingId;
      }

      id = R.id.mainItemContainer;
      LinearLayout mainItemContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainItemContainer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // Cast to LinearLayout, so the layout's view with id progressBar must be a LinearLayout or a
      // subclass; a ProgressBar there would throw ClassCastException at this line.
      LinearLayout progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Resolves to the appcompat Toolbar through the import, so a platform Toolbar under this id
      // fails the cast here.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.uselessLinearlayout;
      LinearLayout uselessLinearlayout = ViewBindings.findChildViewById(rootView, id);
      if (uselessLinearlayout == null) {
        break missingId;
      }

      id = R.id.yaleSmartModule;
      TextView yaleSmartModule = ViewBindings.findChildViewById(rootView, id);
      if (yaleSmartModule == null) {
        // Last check; once it passes, all 97 lookups have succeeded, and construction cannot fail
        // because the constructor only assigns fields.
        break missingId;
      }

      // Argument order must mirror the constructor's parameters exactly. rootView is cast a second
      // time here and passed alongside coordinatorLayoutA, so both fields get the same object.
      return new ActivityLockSettingsBinding((CoordinatorLayout) rootView, coordinatorLayoutA,
          currentWifiStatus, currentWifiStatusTitle, externalPlatforms,
          lockSettingSecureRemoteAccessMessage, lockSettingsActiveMonitoringContainer,
          lockSettingsAutoCloseContainer, lockSettingsAutoLockContainer,
          lockSettingsAutoOpenContainer, lockSettingsAutoReLockContainer,
          lockSettingsAutomationGroup, lockSettingsAutounlockContainer,
          lockSettingsCalibrateContainer, lockSettingsCalibrateTitle,
          lockSettingsConnectWifiContainer, lockSettingsConnectWifiTitle,
          lockSettingsDeviceInfoBadge, lockSettingsDeviceInfoContainer,
          lockSettingsDeviceInfoTitle, lockSettingsDisableCameraWhenUnlockingLockContainer,
          lockSettingsDisableCameraWhenUnlockingLockTitle,
          lockSettingsDisableEntryCodesSecureModeSwitch,
          lockSettingsDisarmYourAlarmWhenUnlockYourLockContainer,
          lockSettingsDisarmYourAlarmWhenUnlockYourLockTitle,
          lockSettingsDisconnectWifiContainer, lockSettingsDisconnectWifiTitle,
          lockSettingsDoorAjarNotification, lockSettingsDoorsenseContainer,
          lockSettingsDoorsenseGroup, lockSettingsDualLock, lockSettingsEnableLegacyTagSwitch,
          lockSettingsEventTriggerTime, lockSettingsEventTriggerTimeContainer,
          lockSettingsHandingCalibration, lockSettingsHandingCalibrationTitle,
          lockSettingsHideEntyCodesMessage, lockSettingsHideEntyCodesSwitch,
          lockSettingsHomeIntegrationsFrame, lockSettingsInformationGroup,
          lockSettingsInsideButtonContainer, lockSettingsInsideButtonTitle,
          lockSettingsInstallationInstructionContainer, lockSettingsInstallationInstructionTitle,
          lockSettingsLockControlsGroup, lockSettingsLowBatteryUnlockContainer,
          lockSettingsMatterContainer, lockSettingsMatterTitle, lockSettingsMotionAlert,
          lockSettingsMotionDetectionGroup, lockSettingsMultiPointNotification,
          lockSettingsMultiPointNotificationMessage, lockSettingsName,
          lockSettingsNotificationsGroup, lockSettingsNotifyWhenOffline,
          lockSettingsPlatformsGroup, lockSettingsProgrammingCodeContainer,
          lockSettingsProgrammingCodeTitle, lockSettingsPulseLengthAdjustmentContainer,
          lockSettingsPulseLengthAdjustmentTitle, lockSettingsRecordVideoIfLockIsTamperedContainer,
          lockSettingsRecordVideoIfLockIsTamperedTitle,
          lockSettingsRecordVideoWhenUserOperatesLockContainer,
          lockSettingsRecordVideoWhenUserOperatesLockTitle, lockSettingsResetContainer,
          lockSettingsSecureRemoteAccessSwitch, lockSettingsSecurityGroup,
          lockSettingsShabbatModeMessage, lockSettingsShabbatModeSwitch, lockSettingsSmartAlert,
          lockSettingsSoundsGroup, lockSettingsSoundsSwitch, lockSettingsSwitchWifiContainer,
          lockSettingsSwitchWifiTitle, lockSettingsTamperNotifications,
          lockSettingsTamperNotificationsContainer, lockSettingsTroubleshootingContainer,
          lockSettingsTroubleshootingTitle, lockSettingsUnityDevice, lockSettingsUnityFrame,
          lockSettingsUnityKeypad, lockSettingsUnlatchTimeContainer,
          lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedContainer,
          lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedTitle,
          lockSettingsUtilitiesGroup, lockSettingsVacationMode, lockSettingsVacationModeTitle,
          lockSettingsWifiConnectionContainer, lockSettingsWifiConnectionTitle,
          lockSettingsWifiSignalContainer, lockSettingsWifiSignalTitle,
          lockSettingsYaleDotContainer, lockSettingsZwaveContainer, lockSettingsZwaveTitle,
          mainItemContainer, progressBar, toolbar, uselessLinearlayout, yaleSmartModule);
    }
    // Reached only through a break, with id holding the constant that failed. getResourceName
    // returns the full package:type/entry name instead of the raw integer, and would throw
    // Resources.NotFoundException for an id the resources do not know, though every id here comes
    // from R.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers catching other exception types will not see it.
    // The message is the fixed prefix followed by the resource name, for example Missing required
    // view with ID: <package>:id/toolbar when the toolbar is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
