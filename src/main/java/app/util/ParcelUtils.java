/*
 * Writes and reads nullable dates and enums in a Parcel; each read must mirror its write in type
 * and order.
 */
package app.util;

import android.os.Parcel;

import java.util.Date;

public final class ParcelUtils {

  public static void writeDate(Parcel out, Date date){
    // Null is written as -1, so a Date at exactly -1 ms reads back as null.
    out.writeLong(date != null ? date.getTime() : -1);
  }

  public static Date readDate(Parcel in){
    long time = in.readLong();
    return time != -1 ? new Date(time) : null;
  }

  public static <T extends Enum> void writeEnum(Parcel out, T e){
    out.writeString(e != null ? e.name() : null);
  }

  public static <T extends Enum<T>> T readEnum(Parcel in, Class<T> c){
    String name = in.readString();
    return name != null ? Enum.valueOf(c, name) : null;
  }
}
