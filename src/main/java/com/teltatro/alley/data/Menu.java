package com.teltatro.alley.data;

import java.io.Serializable;

/**
 * An entry of the member's menu list in Home; nothing reads its fields.
 */
public class Menu implements Serializable {
}
