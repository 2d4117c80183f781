void src_go(int *out) {
    out[0] = 1;
    out[1] = 2;
}
