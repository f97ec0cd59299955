/*
 * Holds one custom Android permission name as a compile-time string constant.
 */
package com.renroro.app.book;

public final class Manifest {
  public static final class permission {
    public static final String zhulang = "getui.permission.GetuiService.com.kong.app.book.zhulang";
  }
}
