// Rewrites old support-library AARs to AndroidX (jetifier-processor): java Jetify <in dir> <out dir>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        // Expects two arguments, the input directory of AARs and the output directory; each result
        // keeps its file name under the output directory.
        File in = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        Set<FileMapping> files = new HashSet<>();
        // Only files ending in ".aar" are picked; args[0] must name a readable directory, since
        // listFiles returns null otherwise.
        for (File aar : in.listFiles((dir, name) -> name.endsWith(".aar"))) {
            files.add(new FileMapping(aar, new File(out, aar.getName())));
        }
        // Uses the rewrite configuration bundled with the jetifier library.
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        processor.transform2(files, true, false);
    }
}
