/* Sample application source of the "Typical RTSC Kernel application (fixed settings)" template. */
int main(void)
{
    return 0;
}
