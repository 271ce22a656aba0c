/* Stand-in for the ffmpeginvoke library, which the app loads and never calls: an empty shared library. */
