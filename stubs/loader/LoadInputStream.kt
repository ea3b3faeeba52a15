// Stand-in for the renamed input stream a parsing load reads (a media library's internal no
// registry serves under that name): it reads the loaded data.
package loader

import java.io.FilterInputStream
import java.io.InputStream

class LoadInputStream(input: InputStream) : FilterInputStream(input)
