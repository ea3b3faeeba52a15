package events

/** Receives what an encoder made by AppHelpers.createEncoder reports. */
interface EncoderListener
