void filter_go(const int *in, int *out) {
    out[0] = in[0] + in[1] + in[2];
}
