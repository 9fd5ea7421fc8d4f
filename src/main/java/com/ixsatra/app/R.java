package com.ixsatra.app;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}
  }

  public static final class animator {
    private animator() {}
  }

  public static final class array {
    private array() {}
  }

  public static final class attr {
    private attr() {}
  }

  public static final class bool {
    private bool() {}
  }

  public static final class color {
    private color() {}
  }

  public static final class dimen {
    private dimen() {}
  }

  public static final class drawable {
    private drawable() {}
  }

  public static final class font {
    private font() {}
  }

  public static final class fraction {
    private fraction() {}
  }

  public static final class id {
    public static final int a = 2131427775;
    public static final int b = 2131427848;
    public static final int c = 2131427851;
    public static final int d = 2131427855;
    public static final int e = 2131427856;
    public static final int f = 2131428258;
    public static final int g = 2131429465;
    public static final int h = 2131429884;
    public static final int i = 2131429888;
    public static final int j = 2131430228;
    public static final int k = 2131430229;
    public static final int toolbar = 2131430403;

    private id() {}
  }

  public static final class integer {
    private integer() {}
  }

  public static final class interpolator {
    private interpolator() {}
  }

  public static final class layout {
    private layout() {}
  }

  public static final class menu {
    private menu() {}
  }

  public static final class mipmap {
    private mipmap() {}
  }

  public static final class plurals {
    private plurals() {}
  }

  public static final class raw {
    private raw() {}
  }

  public static final class string {
    private string() {}
  }

  public static final class style {
    private style() {}
  }

  public static final class styleable {
    public static final int[] a = new int[] { 2130969444 };
    public static final int[] b = new int[] { 2130968986, 2130969019, 2130969092, 2130969120, 2130969126, 2130969317, 2130969415, 2130969421, 2130969589, 2130969754, 2130969965, 2130970065 };
    public static final int[] c = new int[] { 2130968976, 2130969330, 2130969480 };
    public static final int[] d = new int[] { 2130968913 };

    private styleable() {}
  }

  public static final class xml {
    private xml() {}
  }
}
