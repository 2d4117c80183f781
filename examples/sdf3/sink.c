static int total;

void sink_go(const int *in) {
    total += in[0];
}
