/* Stand-in for the Fingerprint SDK native library libfpp: Main loads it, nothing calls into it. */
