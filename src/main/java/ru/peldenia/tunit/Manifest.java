/*
 * Holds one permission name constant in a nested permission class.
 */
package ru.peldenia.tunit;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.peldenia.tunit.permission.C2D_MESSAGE";
    }
}
