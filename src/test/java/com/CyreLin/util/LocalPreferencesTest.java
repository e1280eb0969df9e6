/*
 * Checks that a value put through LocalPreferences for a folder is read back by a new instance
 * after release, and that a key never put reads as the empty string rather than null.
 */
package com.CyreLin.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalPreferencesTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void valueSurvivesNewInstance()
  {
    LocalPreferences.forDirectory(folder.getRoot()).put("instructions_viewed", "true");
    LocalPreferences.release();

    LocalPreferences reopened = LocalPreferences.forDirectory(folder.getRoot());
    assertEquals("true", reopened.get("instructions_viewed"));
    assertEquals("", reopened.get("connect_to_google_play"));
  }
}
