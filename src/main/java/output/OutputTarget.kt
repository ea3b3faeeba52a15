package output

/** Where an encoder's output goes, as an AppHelpers subclass loads it. */
interface OutputTarget
