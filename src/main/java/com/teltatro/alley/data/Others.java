package com.teltatro.alley.data;

/**
 * An entry of PointMission's "OTHERS" list; nothing reads its fields.
 */
public class Others {
}
