/*
 * Holds a fixed array of support contact email strings.
 */
package com.pridalia.angoide.utils;

public class Constants {
    public static final String[] supportEmails = {
            "support@ide.example"
    };
}
