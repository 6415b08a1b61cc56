package com.prisalio.smsgateway.stubs;

import android.telephony.SmsManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's SMS service (the "isms" system service, which Robolectric lacks):
 * SmsManager asks it for its subscription before splitting a text, so here the manager answers
 * with its own SIM, or the default SMS SIM. The splitting itself is Android's own code; sending
 * is recorded by Robolectric's ShadowSmsManager.
 */
@Implements(value = SmsManager.class)
public class ShadowSmsRadio extends ShadowSmsManager {
  @RealObject private SmsManager manager;

  @Implementation
  protected int getSubscriptionId() {
    int id = ReflectionHelpers.getField(manager, "mSubId");
    return id == Integer.MAX_VALUE ? SmsManager.getDefaultSmsSubscriptionId() : id;
  }
}
