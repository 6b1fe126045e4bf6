package app.caltetor.stwrd.di

/** The server address (BuildConfig.SERVER_URL). */
class StewardClientConfig(val baseUrl: String)
