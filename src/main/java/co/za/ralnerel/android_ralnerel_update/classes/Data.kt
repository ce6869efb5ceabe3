package co.za.ralnerel.android_ralnerel_update.classes

class Data {
    companion object {
        /**
         * The trailing slash makes relative paths resolve under app/ instead of replacing it.
         * Settable, so that runs and tests point the update check at a server on this machine.
         */
        var baseUrl = "https://updates.example/api/app/"
    }
}
