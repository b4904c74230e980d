# Reads R.java, whose resource ids are fixed, for the aapt2 steps of pom.xml.
# With -v package=<resource table package> it prints them as an aapt2 --stable-ids file, so the
# link gives every resource its R.java id. With -v apk=<linked resource apk> it compares them with
# the apk's resource table (aapt2 dump resources) and exits 1, naming each difference, unless the
# table holds exactly R.java's resources at R.java's ids.
/static final class/ { type = $5 }
/public static int/ {
    value = $6; sub(/;$/, "", value)
    if (apk == "") printf "%s:%s/%s = 0x%08x\n", package, type, $4, value
    else wanted[sprintf("0x%08x %s/%s", value, type, $4)] = 1
}
END {
    if (apk == "") exit 0
    command = "aapt2 dump resources " apk
    while ((command | getline line) > 0) {
        split(line, field, " ")
        if (field[1] != "resource") continue
        entry = field[2] " " field[3]
        if (entry in wanted) delete wanted[entry]
        else { print "resource table has " entry ", R.java does not"; failed = 1 }
    }
    close(command)
    for (entry in wanted) { print "R.java has " entry ", the resource table does not"; failed = 1 }
    exit failed
}
