void w1_go(int *out) {
    out[0] = 3;
}
