/*
 * Lets a long-running task report a message and a numeric progress value to whatever displays
 * them.
 */
package com.pellerel.velodroidlib;

public interface ProgressIndicator {
 /**
  * Sets the progress message.
  *
  * @param messageId the resource id of the message
  */
 public void setProgressMessage(int messageId);

 /**
  * Clears the progress message.
  */
 public void clearProgressMessage();

 /**
  * Sets the progress value.
  *
  * @param progress the progress value
  */
 public void setProgressValue(int progress);
}
