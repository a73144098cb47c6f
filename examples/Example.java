import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;

import java.util.Date;

/**
 * Writes a file into the directory given (a local path or a WebDAV URL), appends a line, reads it
 * back, then lists the directory with sizes and dates.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Resource dir = ResourceManager.createResource(args[0].endsWith("/") ? args[0] : args[0] + "/");
		Resource file = dir.createResource("example.txt");
		file.write("written by the example\n");
		file.append("appended line\n");
		System.out.print(file.read());
		for (Resource member : dir.members()) {
			System.out.println(member.getRelativePath() + "\t" + member.length + " bytes\t" + new Date(member.lastModified));
		}
	}
}
