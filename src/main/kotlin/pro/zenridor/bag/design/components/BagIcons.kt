/*
 * Names the icons that BagIcon can draw. Each constant is the key used to find and cache its path
 * data, so a constant without path data throws when it is drawn.
 */
package pro.zenridor.bag.design.components

enum class BagIcons {
    Power, Settings, Split, Key, Shield, Chart, Pulse,
    Eye, Laptop, Refresh, Bolt, Gauge, ChevronRight,
    ChevronDown, ChevronUp, ChevronLeft, CheckCircle, XCircle,
    Warning, Info, Server, Globe, Wifi, Play, Plus, Trash,
    Close, Crown, Mail, Logout, Clock, Lock, ArrowUp, ArrowDown,
    Apps, Copy, Gamepad, Hash, Scissors, Layers, Merge,
    Tv, Language, Image, Zoom, List, Bell, External, Antenna,
    Link, UserPlus, Check, FileText, Send,
}
