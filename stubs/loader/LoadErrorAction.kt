// Stand-in for the renamed load error action (a media library's internal no registry serves under
// that name): what a loader does after an error; the answers are Loader.RETRY and
// Loader.DONT_RETRY.
package loader

class LoadErrorAction
