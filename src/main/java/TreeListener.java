// TreeListener - listener slot of a FileTree
public interface TreeListener {
}
