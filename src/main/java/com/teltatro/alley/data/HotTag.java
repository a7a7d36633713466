package com.teltatro.alley.data;

/**
 * An entry of HotTagResponse; nothing reads its fields.
 */
public class HotTag {
}
