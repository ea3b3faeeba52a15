// Stand-in for the renamed load error action (a media library's internal no registry serves under
// this name): what a loader does after an error; the answers are l0.n_2.o and l0.n_2.p.
package W0

class e_2
