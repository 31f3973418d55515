package vip.minichat.app

// 依 lastAt 由新到舊排序房間
private class ApiRoomsComparator : Comparator<Room> {
    override fun compare(a: Room, b: Room): Int = b.lastAt.compareTo(a.lastAt)
}
