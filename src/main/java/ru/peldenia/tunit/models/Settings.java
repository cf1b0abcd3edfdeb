/*
 * Only a holder for Item, which Gson fills from media/settings/{id}.json. SelectCarFragment
 * downloads the program from its file_url and sends it to the chip with the three parameters.
 */
package ru.peldenia.tunit.models;

/**
 * Chip settings from the content server.
 */
public class Settings {

    /**
     * One modification's settings: the three parameters, the settings id (title) and the program
     * file, kept by BleConnection as JSON.
     */
    public static class Item {
        private String param1;
        private String param2;
        private String param3;
        private String title;
        /**
         * Named as in the JSON so Gson maps it without annotations; getFileUrl exposes it.
         */
        private String file_url;

        public String getParam1() {
            return param1;
        }

        public String getParam2() {
            return param2;
        }

        public String getParam3() {
            return param3;
        }

        public String getTitle() {
            return title;
        }

        public String getFileUrl() {
            return file_url;
        }
    }
}
