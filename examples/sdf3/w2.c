void w2_go(int *out) {
    out[0] = 4;
}
