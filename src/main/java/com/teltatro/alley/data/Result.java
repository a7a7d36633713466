package com.teltatro.alley.data;

/**
 * The money and points a campaign redeem gave; the same fields as Info.
 */
public class Result extends Info {
}
