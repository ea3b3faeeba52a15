// Stand-in for the renamed load error action (a media library's internal no registry serves under
// this name): what a loader does after an error; the answers are loader.n_2.o and loader.n_2.p.
package loader

class e_2
