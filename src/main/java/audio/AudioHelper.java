package audio;

public class AudioHelper {
}
