package co.za.ralnerel.android_ralnerel_update.classes

class Data {
    companion object {
        /**
         * The trailing slash makes relative paths resolve under app/ instead of replacing it.
         */
        const val baseUrl = "https://updates.example/api/app/"
    }
}
