package uni.fs.io.bwaudio.cloud;

/**
 * Has no members and is not used by the other classes here.
 */
public class Main {
}
