/*
 * Thin wrappers over Service.startForeground and Service.stopForeground, reached through
 * ApiFeatures.
 */
package com.sybeNor.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

/**
 * Puts a service into the foreground with its notification and takes it out again
 * (stopForeground removes the notification; the service also cancels it itself).
 */
public class ApiPlatformAdapter
{
	public void startForeground(Service service, NotificationManager nm, int id, Notification notification)
	{
		// The platform rejects an id of 0 for a foreground notification.
		service.startForeground(id, notification);
	}

	public void stopForeground(Service service, NotificationManager nm, int id)
	{
		service.stopForeground(true);
	}
}
