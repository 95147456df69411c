package score;

/**
 * A scene the game hands its frames to. names holds the score board of each of the 12 tracks, by
 * flat track index (group * 3 + track in group).
 */
public interface Scene {
    /**
     * The score upload picks its board as names[difficultyIndex].
     */
    String[] names = {"track01", "track02", "track03", "track04", "track05", "track06",
            "track07", "track08", "track09", "track10", "track11", "track12"};
}
