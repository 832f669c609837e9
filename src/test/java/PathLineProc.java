/**
 * A line processor in the default package, loaded in the tests from the path of its .class file.
 */
public class PathLineProc extends org.torvitro.bot2.core.TestLineProc {
}
