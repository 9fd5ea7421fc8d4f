/*
 * Generates a random UUID string with its hyphens removed, leaving 32 hex characters.
 */
package com.ixsatra.app.utils;

import java.util.UUID;

public class Uuid
{
  public static String generate()
  {
    String uuid = UUID.randomUUID().toString();
    uuid = uuid.replaceAll("-","");
    return uuid;
  }
}
